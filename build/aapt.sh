#!/usr/bin/env bash
# Links the app's, Capacitor's and each AAR's resources with Debian's aapt into the resource apk that
# Robolectric loads, makes their R classes, and puts the AARs' classes on the class path.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    unzip -qo "$aar/classes.jar" -d target/classes
    [ -d "$aar/res" ] || continue
    # aapt 1 reads no <id name="x"/>.
    grep -rlZ '<id name=' "$aar/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    res+=(-S "$aar/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")
done
mkdir -p target/r target/classes/com/android/tools
aapt package -f -m -J target/r -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# The app's own R.java is committed.
rm target/r/com/tellavio/app/R.java
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/$cap/assets
android_custom_package=com.tellavio.app
PROPS
