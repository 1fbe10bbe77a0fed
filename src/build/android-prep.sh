#!/bin/sh
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AndroidX artifacts to target/androidx.
#  1. put every .jar, and every .aar's classes.jar (+ libs/*.jar), into target/classes (kotlinc + surefire classpath)
#  2. aapt: app + library resources -> target/resources.ap_ (loaded by Robolectric) and an R.java per package
#  3. javac the R classes into target/classes
# Needs: aapt, android-framework-res (apt), unzip, javac.
set -eu
cd "$(dirname "$0")/../.."
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf $T/r-gen $T/lstar && mkdir -p $T/classes $T/r-gen $T/lstar/res/values

S=""; PKGS=""
[ -d src/main/res ] && S="-S src/main/res"
for f in $T/androidx/*.jar; do unzip -qo "$f" -d $T/classes; done
for aar in $T/androidx/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    S="$S -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done

# AAR resources are written for aapt2; aapt (v1) does not know the <id name=".."/> shorthand.
find $T/androidx -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +

# framework-res.apk is API 29 but androidx.core declares android:lStar (API 31, id 0x01010647).
# Define it in a tiny second include package, so aapt emits the real id like AGP would.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S \
  -I $FW -I $T/lstar/lstar.apk \
  --extra-packages "${PKGS#:}" -J $T/r-gen -F $T/resources.ap_ 2> $T/aapt.log \
  || { cat $T/aapt.log; exit 1; }

# shellcheck disable=SC2046
javac -nowarn -d $T/classes $(find $T/r-gen -name R.java)
