package com.evdatec.heights;

public class ProfileIcon extends BaseActivity {
}
