#!/bin/bash
# Builds what Maven cannot: Capacitor's Android runtime from npm, the AndroidX and Cordova AARs of
# libs.txt unpacked into target/classes, and the resources linked by Debian's aapt into
# target/app.apk (with the R classes of each library) for Robolectric.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
C=node_modules/@capacitor/android/capacitor/src/main
L=target/libs
if [ ! -f $L/done ]; then
  mkdir -p target/classes
  { echo "<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>\${basedir}/libs</outputDirectory><artifactItems>"
    while IFS=: read g a v t; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></artifactItem>"
    done < libs.txt
    echo "</artifactItems></configuration></plugin></plugins></build></project>"; } > target/libs.xml
  mvn -q -f target/libs.xml dependency:copy
  for f in $L/*.jar $L/*.aar; do
    case $f in
      */android-all-*) ;;
      *.jar) unzip -qo $f -x 'META-INF/*' -d target/classes ;;
      *) d=${f%.aar}
         unzip -qo $f -d $d
         unzip -qo $d/classes.jar -x 'META-INF/*' -d target/classes
         # aapt takes <item type="id" name="x"/> where these AARs write <id name="x"/>
         sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true ;;
    esac
  done
  touch $L/done
fi
S= P=
for d in $L/*/; do
  [ -d $d/res ] && S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -s $d/R.txt ] && [ $p != androidx.viewpager ] && P=$P:$p
done
rm -rf target/assets && mkdir -p target/assets target/generated-sources/r
cp -r $C/assets/. src/main/assets/. target/assets/
# The app's R stands in src/main/java; its resources get Capacitor's R, which BridgeActivity reads.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $C/res $S \
  -A target/assets -I $L/android-all-14-robolectric-10818077.jar -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages ${P#:} -F target/app.apk
