#!/usr/bin/env bash
# Prepares what the Maven build can't: fetches the pinned Android libraries (build-config/android-libs.txt,
# no transitive resolution), puts their classes on one pointer jar, compiles the app's and the
# libraries' resources with Debian's aapt v1 and writes Robolectric's test_config.properties.
# Run it before `mvn test`; everything goes to build/android.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
OUT=$ROOT/build/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$OUT"
mkdir -p "$OUT/dl" "$OUT/libs" "$OUT/aar" "$OUT/gen" "$OUT/test-config/com/android/tools"

# 1. Fetch each pinned artifact as it is.
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.android</groupId><artifactId>fetch</artifactId><version>1</version><packaging>pom</packaging>'
  echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId>'
  echo '<version>3.6.1</version><configuration><artifactItems>'
  grep -v '^#' build-config/android-libs.txt | grep . | while IFS=: read -r g a v t; do
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></artifactItem>"
  done
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > "$OUT/fetch-pom.xml"
mvn -B -q -f "$OUT/fetch-pom.xml" dependency:copy -DoutputDirectory="$OUT/dl"

# 2. Classes of every jar and AAR into libs/.
for f in "$OUT"/dl/*; do
  name=$(basename "$f"); base=${name%.*}
  case "$name" in
    *.jar) cp "$f" "$OUT/libs/";;
    *.aar)
      unzip -q -o "$f" -d "$OUT/aar/$base"
      [ -f "$OUT/aar/$base/classes.jar" ] && cp "$OUT/aar/$base/classes.jar" "$OUT/libs/$base.jar"
      for extra in "$OUT/aar/$base"/libs/*.jar; do [ -f "$extra" ] && cp "$extra" "$OUT/libs/$base-$(basename "$extra")"; done
      ;;
  esac
done

# 3. Library resources are written for aapt2; make them readable for aapt v1.
for res in "$OUT"/aar/*/res; do
  rm -rf "$res"/*-v3[1-9]*
  macros=$OUT/macros.sed; : > "$macros"
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" 2>/dev/null \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s@\\@macro/\1\\([<"]\\)@\2\\1@g#' >> "$macros" || true
  find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/"@id\//"@+id\//g' \
    -e 's/<dimen name="\([^"]*\)">\([0-9.]*%\)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
  if [ -s "$macros" ]; then
    find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -f "$macros"
    find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i '/<macro /d'
  fi
done

# 4. Resource apk and R classes: the app's three packages and every library's package.
packages="com.zalrodor.common:com.zalrodor.catchcore"
res_args=(-S src/main/res)
for dir in "$OUT"/aar/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" -J "$OUT/gen" --extra-packages "$packages" -F "$OUT/resources.ap_"

# R classes compiled once, here, so that the committed R.java files in src/main/java stay out.
find "$OUT/gen" -name R.java > "$OUT/r-sources.txt"
mkdir -p "$OUT/r-classes"
javac -nowarn -J-Xmx2g --release 17 -d "$OUT/r-classes" @"$OUT/r-sources.txt"
jar --create --file "$OUT/libs/r-classes.jar" -C "$OUT/r-classes" .

# 5. One jar whose manifest class path names every library jar.
echo "Manifest-Version: 1.0" > "$OUT/manifest.txt"
{ printf 'Class-Path:'; for j in "$OUT"/libs/*.jar; do printf ' libs/%s' "$(basename "$j")"; done; echo; } \
  | fold -w 69 | sed '2,$s/^/ /' >> "$OUT/manifest.txt"
jar --create --file "$OUT/android-libs.jar" --manifest "$OUT/manifest.txt"

# 6. Robolectric reads the manifest and the resource apk from here.
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.zalrodor.catchapp
CONF
echo "android-prep: $(ls "$OUT"/libs | wc -l) library jars, R for $(echo "$packages" | tr : '\n' | wc -l) packages plus the app"
