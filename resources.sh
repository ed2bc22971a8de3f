# Unpacks the classes of the AARs in target/dependency into target/classes and links all resources
# with aapt into R and the resource apk that Robolectric reads.
set -e
cd target
mkdir -p classes test-classes/com/android/tools r
for a in dependency/*.aar; do
  mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "../${a#*/}")
  (cd classes && jar xf "../${a%.aar}/classes.jar")
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' dependency/*/AndroidManifest.xml | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $(printf -- '-S %s ' dependency/*/res) -J r -F resources.apk \
  -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
