#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that copy-dependencies left in
# target/aar on the class path, links the app's, Capacitor's and the AARs' resources and assets with
# aapt into target/app.ap_ (with R for each library package), and makes the key pair and hosts file
# that point the reply URL's host at the stand-in in stubs/ during tests.
set -eu
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar/x $t/assets $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/assets $t/generated-sources/r
S="-S src/main/res -S $cap/res" P=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar/x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ ! -s $d/R.txt ] || P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] || { sed -i 's/<id name=/<item type="id" name=/g' $d/res/values*/*.xml 2>/dev/null || true; S="$S -S $d/res"; }
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -A $t/assets -I $t/android-14.jar \
  --extra-packages $P -J $t/generated-sources/r -F $t/app.ap_
rm $t/generated-sources/r/com/ixvitia/app/R.java
echo "127.0.0.1 api.chatapp.example" > $t/hosts
[ -f $t/tls.p12 ] || keytool -genkeypair -keyalg RSA -alias api -dname CN=api.chatapp.example -ext SAN=dns:api.chatapp.example \
  -validity 3650 -storetype PKCS12 -keystore $t/tls.p12 -storepass changeit
