package com.brimevia.wbcaidllibrary.aidl;

parcelable AppData2;
