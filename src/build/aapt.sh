#!/usr/bin/env bash
# Unpacks the AARs listed by maven-dependency-plugin:build-classpath, puts their classes.jar
# contents into target/classes (main) / target/test-classes (test-only AARs such as
# androidx.test:monitor) and compiles app + library resources with Debian's aapt (API 29).
# usage: aapt.sh <build dir> <app package> <framework-res.apk>
set -euo pipefail
B=$(realpath "$1"); PKG=$2; FRAMEWORK=$3
cd "$(dirname "$0")/../.."    # project base dir
x() { if command -v unzip > /dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }

unpack() { # $1 = file with ':'-separated .aar paths, $2 = where the classes go; prints unpacked dirs
  mkdir -p "$2"
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    d="$B/aar/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then x "$j" "$2"; rm -f "$2/META-INF/MANIFEST.MF"; fi
      done
      # aapt 1 rejects two harmless aapt2-isms found in AAR values: <id name=".."/> and a
      # format="" on a reference to a framework attribute (<attr format="dimension" name="android:x"/>)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name=#<item type="id" name=#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      fi
      touch "$d/.done"
    fi
    echo "$d"
  done
}

unpack "$B/aar/test.cp" "$B/test-classes" > /dev/null
resdirs=(); pkgs=()
for d in $(unpack "$B/aar/main.cp" "$B/classes"); do
  if [ -d "$d/res" ]; then resdirs+=("$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# androidx.navigation.common's R is one of the app's sources (with its own ids): no second copy
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.navigation.common | sort -u | paste -sd: -)

# aapt 1 knows no res/navigation: stage the app's res with navigation/*.xml moved to xml/
# and @navigation/ references rewritten to @xml/ (R.navigation is re-added below).
RES="$B/res-staged"; rm -rf "$RES"; cp -r src/main/res "$RES"
navs=()
if [ -d "$RES/navigation" ]; then
  mkdir -p "$RES/xml"
  for f in "$RES"/navigation/*.xml; do navs+=("$(basename "$f" .xml)"); mv "$f" "$RES/xml/"; done
  rmdir "$RES/navigation"
  grep -rl '@navigation/' "$RES" | xargs -r sed -i 's/@navigation\//@xml\//g'
fi

# aapt 1 needs an id declared before a plain @id/ reference to it (aapt2 does not):
# declare every @+id/ found in app and library resources up front.
IDS="$B/res-ids"; mkdir -p "$IDS/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$RES" "${resdirs[@]}" | sort -u | sed -E 's#@\+id/(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$IDS/values/ids.xml"

GEN="$B/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S "$RES" -S "$IDS" $(printf -- "-S %s " "${resdirs[@]}") \
  -I "$FRAMEWORK" --custom-package "$PKG" --extra-packages "$extra" \
  -J "$GEN" -F "$B/resources.ap_"

if [ ${#navs[@]} -gt 0 ]; then   # add R.navigation.<graph> = R.xml.<graph> to the app's R
  R="$GEN/${PKG//.//}/R.java"; block="    public static final class navigation {"
  for n in "${navs[@]}"; do block="$block public static final int $n = xml.$n;"; done
  sed -i "\$s/^}\$/$block }\n}/" "$R"
fi
