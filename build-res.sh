#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): puts the AARs' classes on the class path and has
# aapt generate R and the resource package that Robolectric loads.
set -euo pipefail
cd target
for kind in main test; do
    out=$([ $kind = main ] && echo classes || echo test-classes)
    mkdir -p $out
    for aar in aar/$kind/*.aar; do
        dir=${aar%.aar}
        mkdir -p $dir && (cd $dir && jar xf ../$(basename $aar))
        [ -f $dir/classes.jar ] && (cd $out && jar xf ../$dir/classes.jar)
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/main/com.android.support.appcompat-v7/res -S aar/main/com.android.support.support-compat/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat \
    -J generated-sources/r -F resources.ap_
