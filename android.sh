#!/usr/bin/env bash
# Run by Maven: unpacks the libraries in target/libs into target/classes, packs each flavour's
# resources with aapt, and writes the libraries' R classes and each flavour's Robolectric config.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) packages=
mkdir -p target/classes target/gen
for lib in target/libs/*.jar target/libs/*.aar; do
  case $lib in
    *.jar) unzip -qo "$lib" -d target/classes ;;
    *.aar)
      dir=${lib%.aar}
      rm -rf "$dir" && unzip -qo "$lib" -d "$dir"
      unzip -qo "$dir/classes.jar" -d target/classes
      # aapt v1 reads neither <id name> nor the API 31 attribute android:lStar.
      [ -d "$dir/res" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$dir"/res/values/values.xml \
        && res+=(-S "$dir/res")
      [ -s "$dir/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml") ;;
  esac
done
for flavour in normal kiosk; do
  out=target/$flavour package=nl.bravovo.exosphere
  [ $flavour = kiosk ] && package+=.kiosk
  mkdir -p $out/com/android/tools
  sed "s/package=\"[^\"]*\"/package=\"$package\"/" src/main/AndroidManifest.xml > $out/AndroidManifest.xml
  aapt package -f -m --non-constant-id --auto-add-overlay -M $out/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $out/app.ap_ -J target/gen \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=nl.bravovo.exosphere\n' \
    "$PWD/$out/AndroidManifest.xml" "$PWD/$out/app.ap_" > $out/com/android/tools/test_config.properties
done
