#!/bin/sh
# Run by Maven (generate-sources) from the project dir, after dependency:copy put the androidx artifacts in target/aar.
set -e
cd target
mkdir -p classes generated-sources/r
# 1. classes: every AAR's classes.jar (and every plain androidx jar) is unpacked into target/classes
for f in aar/*.aar; do unzip -qo "$f" -d "${f%.aar}"; unzip -qo "${f%.aar}/classes.jar" -d classes; done
for f in aar/*.jar; do unzip -qo "$f" -d classes; done
# aapt (v1) lacks aapt2's <id name="x"/> shorthand, and its API-29 framework-res lacks android:lStar (API 31);
# renaming keeps the R field name (ColorStateListItem_android_lStar)
sed -i 's/<id name=/<item type="id" name=/; s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' aar/*/res/values*/*.xml
# 2. resources: app res first (wins), then every AAR's res as overlay; R.java for the app and every AAR package
# this aapt's framework-res is API 29: android:dataExtractionRules (API 31) is left out of the copy it reads
sed '/android:dataExtractionRules/d' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/res; do echo "-S $d"; done) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)" \
  -J generated-sources/r -F resources.ap_
# the app's R is the committed src/main/java/.../R.java (ids pinned by res/values/public.xml): drop aapt's copy
rm generated-sources/r/com/nordanor/transcreator/R.java
javac -nowarn -d classes $(find generated-sources/r -name R.java)
