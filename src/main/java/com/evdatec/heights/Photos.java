package com.evdatec.heights;

public class Photos extends BaseActivity {
}
