#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes where kotlinc, javac and surefire see them, and makes R for the app and
# every library package with Debian's aapt, so that all ids agree.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-aar-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        # aapt wants <item type="id"> where newer AARs write <id>.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for a in $t/test-aars/*.aar; do
    unzip -qo -j "$a" classes.jar -d $t/aar && unzip -qo $t/aar/classes.jar -d $t/test-aar-classes -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# Robolectric's binary resources read these from the test class path.
cat > $t/test-aar-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.company.nvtvtriploxplus
PROPS
