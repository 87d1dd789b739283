package com.evdatec.heights;

public class Likes extends BaseActivity {
}
