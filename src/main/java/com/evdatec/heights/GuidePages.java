package com.evdatec.heights;

public class GuidePages extends BaseActivity {
}
