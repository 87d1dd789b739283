package com.evdatec.heights;

public class MediaGalleryPicker extends BaseActivity {
}
