#!/usr/bin/env bash
# Run by Maven at generate-sources. Installs Capacitor from npm (package-lock.json); unpacks the AARs that
# dependency:copy fetched into target/aar, their classes.jar onto the class path (target/classes, or
# target/test-classes for target/aar-test); then links the app's res/ and assets with Capacitor's and the
# AARs' res/ into target/app.apk with Debian's aapt.
# The R classes go to Capacitor's and each library's package; the app keeps its hand-written R.
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
npm ci --no-audit --no-fund --silent
rm -rf $t/res $t/assets $t/generated-sources/r
mkdir -p $t/res $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res) pkgs=
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in $t/aar-test/*) unzip -qqo "$d/classes.jar" -d $t/test-classes; continue; esac
  unzip -qqo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res") pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
  fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -I $t/aar/android-all-14-robolectric-10818077.jar -F $t/app.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs%:}"
