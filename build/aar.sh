#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on the class paths
# and runs aapt once for R (the app's and each library's) and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
res=() pkgs=()
for aar in $(find $t/aar -name '*.aar' | sort); do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    case $aar in $t/aar/test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    mkdir -p $classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $classes -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && [ $classes = $t/classes ]; then
        res+=(-S "$d/res")
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
    fi
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.kmstudio.call.recorder
CONF
