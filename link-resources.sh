#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to target/classes,
# their res/ is linked with the app's by aapt into R.java for every package and into the .ap_ that Robolectric reads.
set -e
cd target
res=()
packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads <item type="id" name=…/> but not <id name=…/>
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J generated-sources/r -F primabank.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/primabank.ap_
android_custom_package=de.zenteren.tf.cs1.primabank
PROPERTIES
