#!/bin/bash
# The Android steps Maven has no plugin for: puts the AARs' classes on the class path (target/classes), makes R with
# Debian's aapt (app, core, services and every AAR package) and the AIDL interfaces with Debian's aidl.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar && mkdir -p $T/aar $T/classes
res=() pkgs=(com.android.devicecontrol.core com.brimevia.services)
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes 
  done
  # aapt 10 knows <item type="id"> but not the newer <id> tag.
  [ -d "$d/res" ] && res+=(-S "$d/res") && sed -i 's/<id name=/<item type="id" name=/' "$d"/res/values/values.xml 2>/dev/null || true
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# The AARs' R classes go to r-libs, compiled by javac alone: Kotlin fails to reach the nested classes of a library
# package that also has a source file.
rm -rf $T/generated-sources/r $T/generated-sources/r-libs && mkdir -p $T/generated-sources/r $T/generated-sources/r-libs
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r-libs -F $T/resources.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
(cd $T/generated-sources/r-libs && cp --parents com/android/devicecontrol/*.java com/android/devicecontrol/core/R.java \
  com/brimevia/services/R.java ../r/ && rm -r com/android/devicecontrol com/brimevia/services)

rm -rf $T/generated-sources/aidl && mkdir -p $T/generated-sources/aidl
if [ -d src/main/aidl ]; then
  for f in $(grep -rL '^parcelable' src/main/aidl --include='*.aidl'); do
    aidl -Isrc/main/aidl -o$T/generated-sources/aidl "$f"
  done
fi
