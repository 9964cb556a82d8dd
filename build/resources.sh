#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, compiles the app's resources with
# Debian's aapt into target/app.ap_ and tells Robolectric where to find them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
        for j in "${a%.aar}"/classes.jar "${a%.aar}"/libs/*.jar; do
            [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
        done
    done
    return 0
}
unpack "$t/aar/main" "$t/classes"
unpack "$t/aar/test" "$t/test-classes"

libs=()
for r in "$t"/aar/main/*/res; do libs+=(-S "$r"); done
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:com.google.android.material \
    -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" -F "$t/app.ap_"
# The app's R and androidx.fragment's R are checked in.
rm -rf "$t/gen/com/fenrerex" "$t/gen/androidx/fragment"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenrerex.displaywebview
EOF
