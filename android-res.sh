#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the AARs that Maven copied to
# <build>/aar, puts their classes on the class paths, links the app's and the libraries'
# resources with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
B=$(realpath -m "$1")
FW=/usr/share/android-framework-res/framework-res.apk
X=$B/aar/x
mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools" "$B/gen"

unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar); local d=$X/$name
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    # aapt v1 can't read these two library forms
    [ -f "$d/res/values/values.xml" ] && sed -i '/name="android:lStar"/d; s/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
    touch "$d/.done"
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

RES=(); PKGS=()
for a in "$B"/aar/main/*.aar; do
  unpack "$a" "$B/classes"
  d=$X/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$B"/aar/test/*.aar; do
  [ -f "$B/aar/main/$(basename "$a")" ] || unpack "$a" "$B/test-classes"
done

rm -f "$B/app.ap_"
# Debian's framework-res predates android:dataExtractionRules (API 31): aapt links a copy without it.
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$B/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
  -A src/main/assets -I "$FW" -F "$B/app.ap_" -J "$B/gen" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# R.java of the app is the project's own (src/main/java); aapt's copy is dropped.
rm -f "$B/gen/tv/galremex/app/R.java"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/app.ap_
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath src/main/assets)
android_custom_package=tv.galremex.app
PROPS

# Certificate of the stand-in server (stubs/site) and a trust store that trusts it.
if [ ! -f "$B/stub/trust.p12" ]; then
  mkdir -p "$B/stub"
  keytool -genkeypair -keystore "$B/stub/site.p12" -storetype PKCS12 -storepass changeit \
    -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=sportsapp.example" \
    -ext "SAN=dns:sportsapp.example,dns:localhost" >/dev/null 2>&1
  keytool -exportcert -keystore "$B/stub/site.p12" -storepass changeit -alias site -file "$B/stub/site.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$B/stub/trust.p12" -storetype PKCS12 -storepass changeit \
    -alias site -file "$B/stub/site.cer" >/dev/null 2>&1
fi
