#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes on the class paths, makes R with Debian's aapt and tells Robolectric where
# the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/res

# $1: folder of AARs, $2: where their classes go
unpack() {
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$1" = $T/aar/test ] && [ -f $T/aar/main/$name.aar ] && continue
        dir=$T/aar/res/$name
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
        done
        rm -rf "$2/META-INF"
        if [ "$1" = $T/aar/main ] && [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=".."/> in values nor API 31's android:lStar
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
            RES+=(-S "$dir/res")
            PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}

RES=(-S src/main/res)
PKGS=()
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES[@]}" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cc.velledex.h5
EOF
