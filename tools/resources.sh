#!/bin/sh
# Makes R for the app and its AARs with aapt (run by Maven in generate-sources).
# $1: the AAR paths, ':'-joined. Each AAR's classes go into target/classes.
set -e
out=target/aar-res
rm -rf "$out" target/r && mkdir -p "$out" target/r target/classes target/test-classes/com/android/tools
res="-S src/main/res"
pkgs=""
IFS=:
for aar in $1; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$out/$name" 2>/dev/null && unzip -qo "$out/$name/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/$name" 2>/dev/null || true
  if [ -n "$(find "$out/$name/res" -type f 2>/dev/null | head -1)" ]; then
    find "$out/$name/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    res="$res -S $out/$name/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml")"
  fi
done
unset IFS
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml $res -J target/r -F target/app.ap_ --extra-packages "$pkgs"
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evralio.play
P
