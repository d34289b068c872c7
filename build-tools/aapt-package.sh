#!/usr/bin/env bash
# Compile the app's resources + every AAR's resources with Debian's aapt (aapt1) against
# Debian's framework-res.apk (API 29). Produces:
#   <gen-dir>/<pkg path>/R.java  for the app package and every library package that has an R.txt
#   <apk>                        resources APK (binary manifest, resources.arsc, res/, assets/) for Robolectric
#   (assets/ comes from the assets folder beside the app res dir, when there is one)
# Usage: aapt-package.sh <AndroidManifest.xml> <app res dir> <gen-dir> <apk> <aars dir>...
#   each <aars dir> holds one folder per unpacked AAR (res/, AndroidManifest.xml, R.txt)
# Needs: apt-get install aapt android-framework-res   (.ci/run does it)
set -euo pipefail
manifest=$1 appres=$2 gendir=$3 apk=$4
shift 4
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt-package.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "aapt-package.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

# aapt1 rejects things that aapt2-era sources contain; rewrite them (idempotent, in place,
# only ever on copies under target/):
#   <id name="x"/>                       -> <item type="id" name="x"/>
#   <attr name="android:x" format="y"/>  -> <attr name="android:x"/>   (aapt1: "already defined")
#   "@id/x" in layouts etc.              -> "@+id/x"  (aapt1 cannot reference an id declared
#                                           further down the file / in another file)
sanitize() {
  local res=$1 files
  files=$(grep -rlE '<id name=|<attr [^>]*name="android:[^"]*"[^>]*format=|<attr format="[^"]*" name="android:' "$res" --include='*.xml' || true)
  if [ -n "$files" ]; then
    printf '%s\n' "$files" | xargs sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  fi
  files=$(grep -rl '"@id/' "$res" --include='*.xml' --exclude-dir='values*' || true)
  if [ -n "$files" ]; then printf '%s\n' "$files" | xargs sed -i 's#"@id/#"@+id/#g'; fi
}

work=$(dirname "$apk")/aapt-work
rm -rf "$work" "$gendir"; mkdir -p "$work" "$gendir"
cp -r "$appres" "$work/app-res"; sanitize "$work/app-res"

resargs=(-S "$work/app-res")   # first -S wins on duplicate names: app before libraries
pkgs=()
for aars in "$@"; do
  [ -d "$aars" ] || continue
  for d in "$aars"/*/; do
    d=${d%/}
    [ -f "$d/AndroidManifest.xml" ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sanitize "$d/res"; resargs+=(-S "$d/res"); fi
    # a library needs its own R class when its R.txt lists symbols
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done
pkgs+=(com.stripe.android.payments)   # no AAR (stand-in); BaseActivity.java reads its R.id.toolbar
assets=(); [ -d "$(dirname "$appres")/assets" ] && assets=(-A "$(dirname "$appres")/assets")
extra=$(printf '%s\n' ${pkgs[@]+"${pkgs[@]}"} | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 21 --target-sdk-version 29 \
  -M "$manifest" -I "$framework" "${resargs[@]}" \
  ${assets[@]+"${assets[@]}"} \
  ${extra:+--extra-packages "$extra"} \
  -J "$gendir" -F "$apk"
echo "aapt-package.sh: $(find "$gendir" -name R.java | wc -l) R.java, $((${#resargs[@]} / 2)) res dirs -> $apk"
