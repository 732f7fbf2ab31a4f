#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes, their
# resources into one aapt run that writes R.java for the app and each library package, and the
# resource apk that Robolectric loads. Then makes the registration stand-in's key and trust stores.
set -e
cd "$(dirname "$0")/../target"
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
res=(-S ../src/main/res) pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
if [ ! -f trust.p12 ]; then
  keytool -genkeypair -keystore server.p12 -storepass changeit -alias server -keyalg RSA \
    -dname CN=registration.example -ext SAN=dns:registration.example -validity 3650
  keytool -exportcert -keystore server.p12 -storepass changeit -alias server -file server.cer
  keytool -importcert -noprompt -keystore trust.p12 -storepass changeit -alias server -file server.cer
fi
