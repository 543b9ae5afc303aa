#!/usr/bin/env bash
# Unpacks the AAR dependencies, compiles the resources with aapt (R.java for the app and
# every library package) and writes Robolectric's test_config.properties.
# Run by Maven (generate-sources) from the project root, after the initialize phase wrote
# target/aar-runtime.txt and target/aar-test.txt (AAR paths, in resolution order).
set -euo pipefail
T=${1:-target}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
PKG=com.passportparking.mobile.motu

rm -rf "$T/aar" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/aapt" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

paths() { [[ -s "$1" ]] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
mapfile -t runtime < <(paths "$T/aar-runtime.txt")
mapfile -t all < <(paths "$T/aar-test.txt")

res_args=(-S src/main/res)
pkgs=()
for aar in "${all[@]}"; do
  dest=classes
  printf '%s\n' "${runtime[@]}" | grep -qxF "$aar" || dest=test-classes
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f "$jar" ]]; then unzip -q -o "$jar" -d "$T/$dest"; fi
  done
  has_res=false
  if [[ -d "$dir/res" && -n "$(ls -A "$dir/res")" ]]; then has_res=true; fi
  if $has_res; then
    # AAPT2-only forms that Debian's AAPT1 rejects
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*/*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if $has_res || [[ -s "$dir/R.txt" ]]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=()
if ((${#pkgs[@]})); then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets[@]}" "${extra[@]}" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/aapt/resources.ap_
android_custom_package=$PKG
PROPS
