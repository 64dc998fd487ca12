#!/usr/bin/env bash
# The Maven build's Android step (run by exec-maven-plugin in generate-sources): unpacks the AARs
# that maven-dependency-plugin copied to target/aar and target/aar-test, puts their classes on the
# class paths, builds the resource package and the R classes with Debian's
# aapt, and points Robolectric at the manifest and the resource package.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  rm -rf "${aar%.aar}"; unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml R.txt -d "${aar%.aar}" 2>/dev/null || [ $? = 11 ]
done
for jar in "$t"/aar/*/classes.jar; do unzip -qo "$jar" -d "$t/classes"; done
for jar in "$t"/aar-test/*/classes.jar; do unzip -qo "$jar" -d "$t/test-classes"; done

# aapt 1 (API 29) reads no newer resources: <id name=…/> is rewritten, folders for API 31 and up
# and android:lStar attributes are left out.
rm -rf "$t/aar-res"
res=() pkgs=()
for dir in "$t"/aar/*/; do
  name=$(basename "$dir")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  mkdir -p "$t/aar-res/$name"
  cp -r "$dir/res" "$t/aar-res/$name/"
  rm -rf "$t/aar-res/$name"/res/*-v3[1-9] "$t/aar-res/$name"/res/*-v[4-9][0-9]
  find "$t/aar-res/$name/res" -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$t/aar-res/$name/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/chatkit.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is in src/main/java, its ids pinned by res/values/public.xml.
rm -f "$t/generated-sources/r/com/example/chatkit/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/chatkit.ap_
android_custom_package=com.example.chatkit
PROPS
