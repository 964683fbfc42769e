# Compiles the app's resources with those of its AARs into target/res/resources.ap_ and R.java files
# (run by pom.xml in generate-sources). aapt 1 reads only the API 29 framework, so each AAR's res is
# staged and rewritten first.
set -e
T=target
rm -rf $T/generated-sources/r $T/aar-res && mkdir -p $T/generated-sources/r $T/res $T/aar-res
S=""; P=""
for d in $T/aar/*/; do
  n=$(basename $d)
  [ -f $d/R.txt ] && [ -s $d/R.txt ] || continue
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  [ -d $d/res ] || continue
  cp -r $d/res $T/aar-res/$n
  r=$T/aar-res/$n
  # aapt 1 (API 29) lacks what these AARs were built with: the <id> shorthand, API 30+ attributes and colours.
  grep -rlE '<id name=' $r | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
  grep -rlE '<attr name="android:lStar"' $r | xargs -r sed -i -E 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#'
  grep -rlE 'android:clipToOutline' $r | xargs -r sed -i -E '/<item name="android:clipToOutline">/d'
  grep -rlE '@android:(color/system_|dimen/system_app_widget)' $r | xargs -r rm
  S="$S -S $r"
done
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/generated-sources/r -F $T/res/resources.ap_
