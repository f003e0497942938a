#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), run by pom.xml:
#  1. unpacks each AAR that Maven copied to target/aar-files: its classes.jar and libs/*.jar go into
#     target/classes (Maven puts no AAR on a class path), its res/ and manifest stay in target/aars;
#  2. runs Debian's aapt over src/main/res and the AARs' res/ against framework-res.apk: R.java for the
#     app, for the library packages that the code imports R from and for each AAR package, and the
#     resource APK (target/resources.ap_) that Robolectric loads.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
framework="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
aars="$target/aars"; classes="$target/classes"; rdir="$target/generated-sources/r"
mkdir -p "$aars" "$classes" "$rdir"
res_args=(); packages=""
for aar in "$target"/aar-files/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$aars/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" || true
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" || true; done
    # aapt 1 reads no <id name=".."/> element in values: it takes the older <item type="id" .../>
    # and it wants each id that a layout names with @id/ made first, which @+id/ does
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} + 2>/dev/null || true
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg="$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
extra="com.dorderix.hos.ui:com.dorderix.hos:com.dorderix.messaging:com.dorderix.driverlog.ui:com.dorderix.driverlog:com.dorderix.driverlog.contract:com.dorderix.obc:com.dorderix.xrselddatafile$packages"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$rdir" --extra-packages "$extra" -F "$target/resources.ap_"
