#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to <build dir>/aar, put their classes
# into <build dir>/classes, and run aapt over app + library res: R.java for the app and every
# library package (same ids), plus <build dir>/resources.ap_ (manifest, resources.arsc, res/, assets/).
# androidx.viewpager gets no generated R: the first commit's src/main/java/androidx/viewpager/R.java is it.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=${1:-target}; res=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt1 lacks aapt2's <id name=".."/> shorthand, and API 29's framework-res lacks android:lStar
    # (API 31): a local attr android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar
    # aapt1 also takes a format on an android: attr in a styleable for a second definition,
    # and has no fraction dimens (material's m3 FAB corner "30%": a fixed corner here)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<dimen name="[^"]*">\)[0-9.]*%</dimen>#\116dp</dimen>#' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    # API 29's framework-res can't link resources for API 31 and later: those folders go
    rm -rf "$d"/res/*-v3[1-9]*
    # aapt1 wants an id declared before a layout names it as @id/ (aapt2 does not)
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -s "$d/R.txt" ] && [ "$p" != androidx.viewpager ] && pkgs+=("$p")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
