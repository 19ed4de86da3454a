#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, so
# javac and surefire see their classes, and compiles the app's, Capacitor's and the AARs' resources
# with Debian's aapt into target/app-res.apk, the apk that Robolectric reads.
# Usage: resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/lstar/res/values"

res=(-S src/main/res -S "$cap/res")
packages=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"; done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core needs android:attr/lStar (API 31), which Debian's framework-res (API 29) lacks.
cat > "$out/lstar/AndroidManifest.xml" <<'EOF'
<manifest package="android"/>
EOF
cat > "$out/lstar/res/values/public.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -I "$framework" -F "$out/lstar.apk"

# The committed R.java stays the app's R; aapt writes R for Capacitor and the libraries only.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I "$framework" -I "$out/lstar.apk" \
  -J "$out/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -F "$out/app-res.apk" 2> >(grep -v "beyond type entryCount" >&2)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=ca.callenex.app
EOF
