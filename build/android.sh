#!/usr/bin/env bash
# Unpacks the Android libraries (AARs and jars) that Maven copied to target/libs into
# target/classes, and links the app's resources with aapt: R classes for the app and each library
# that uses its own, and the resources package (with assets) that Robolectric loads.
# usage: build/android.sh CAPACITOR_SRC_MAIN   (run by Maven at generate-sources)
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android.sh: $framework is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() {  # $1 jar or aar, $2 folder for the classes
    local f=$1 out=$2 name
    name=$(basename "${f%.*}")
    if [ "${f##*.}" = aar ]; then
        mkdir -p $t/aars/$name
        unzip -qo "$f" -d $t/aars/$name
        # aapt 1 does not take the <id name="..."/> shorthand.
        find $t/aars/$name -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"( */)?>(</id>)?#<item name="\1" type="id"/>#g' {} +
        for jar in $t/aars/$name/classes.jar $t/aars/$name/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x '*module-info.class' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
        done
    else
        unzip -qo "$f" -d "$out" -x '*module-info.class' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    fi
    return 0
}
if [ ! -f $t/aars/.unpacked ]; then
    mkdir -p $t/aars $t/classes $t/test-classes
    for f in $t/libs/*; do unpack "$f" $t/classes; done
    for f in $t/test-libs/*; do unpack "$f" $t/test-classes; done
    touch $t/aars/.unpacked
fi

# Library packages whose classes read their own R; the first commit's two androidx R.java keep
# their ids, so no R is made for those packages.
packages=com.getcapacitor.android:com.lanlatia.mobile.sworkitnative
res=(-S src/main/res -S "$cap/res")
for d in $t/aars/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$p" in ""|androidx.coordinatorlayout|androidx.lifecycle.viewmodel.ktx) ;; *) packages+=":$p" ;; esac
done

# Attributes newer than Debian's framework-res (API 29), at their real ids from android-all.
mkdir -p $t/android-attrs/res/values
cat > $t/android-attrs/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $t/android-attrs/res/values/public.xml <<'XML'
<resources>
  <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="lStar" format="float"/>
</resources>
XML
# aapt warns of every use of an id past its framework's table: those lines are dropped.
quiet() { "$@" 2> >(grep -v -e '^ResourceType' -e 'nothing matches overlay' >&2); }
quiet aapt package -f -x -M $t/android-attrs/AndroidManifest.xml -S $t/android-attrs/res -I "$framework" -F $t/android-attrs.apk

rm -rf $t/assets $t/generated-sources/r && mkdir -p $t/assets $t/generated-sources/r
cp -r "$cap/assets/." src/main/assets/. $t/assets/
quiet aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I "$framework" -I $t/android-attrs.apk \
    --extra-packages "$packages" \
    -J $t/generated-sources/r -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ixvelin.lanlatia.com
PROPS
