package com.evdatec.heights;

public class Welcome extends BaseActivity {
}
