#!/usr/bin/env bash
# Does what Gradle's Android plugin would before javac: fetches the AARs and jars that
# android-deps.txt lists (without transitive resolution), puts their classes in target/classes,
# and runs aapt once for the resource apk (assets inside) and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
mkdir -p $t/deps $t/classes/com/android/tools $t/aar $t/generated-sources/r
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < android-deps.txt
  echo '</dependencies></project>'
} > $t/deps/pom.xml
mvn -q -B -f $t/deps/pom.xml dependency:copy-dependencies
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for f in $t/deps/target/dependency/*; do
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $t/classes; continue; fi
  d=$t/aar/$(basename "$f" .aar)
  rm -rf "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  # aapt v1 reads neither the <id name="x"/> shorthand nor API 30+ attributes.
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
  res+=(-S "$d/res")
done
rm -rf $t/assets && mkdir $t/assets && cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --extra-packages "$(tr : '\n' <<< "$pkgs" | sort -u | paste -sd:)"
# de.belvira.app's R classes are the project's own.
rm -rf $t/generated-sources/r/de/belvira/app
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
  > $t/classes/com/android/tools/test_config.properties
