#!/usr/bin/env bash
# Unpacks the AAR dependencies, makes their resources readable by Debian's aapt (v1), links the app's
# resources into target/resources.ap_ with R (com.melromex.trackwick.R plus one R per library package)
# and writes the file that tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1; base=$2
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # $1 aar file, $2 classes dir
  local name dir; name=$(basename "$1" .aar); dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir"; unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3[0-9]*
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      local macros; macros=$(sed -n 's#^\s*<macro name="\([^"]*\)">\([^<]*\)</macro>\s*$#s|@macro/\1\\b|\2|g#p' "$dir"/res/values*/*.xml 2>/dev/null || true)
      if [ -n "$macros" ]; then
        echo "$macros" > "$dir/macros.sed"
        grep -rl '@macro/' "$dir/res" | xargs -r sed -i -f "$dir/macros.sed"
        sed -i '/<macro /d' "$dir"/res/values*/*.xml
      fi
    fi
    touch "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  return 0
}
for a in "$target"/aar-files/*.aar; do [ -f "$a" ] && unpack "$a" "$target/classes"; done
for a in "$target"/aar-test-files/*.aar; do [ -f "$a" ] && unpack "$a" "$target/test-classes"; done

apk="$target/resources.ap_"
res=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
if [ ! -f "$apk" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" "$target/aar" -newer "$apk" 2>/dev/null | head -1)" ]; then
  rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$fw" -J "$target/generated-sources/r" -F "$apk"
  rj="$target/generated-sources/r/com/melromex/trackwick/R.java"
  sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$rj"
  types=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$rj")
  for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
    [ "$p" = com.melromex.trackwick ] && continue
    f="$target/generated-sources/r/${p//.//}/R.java"; mkdir -p "$(dirname "$f")"
    { echo "package $p;"; echo "public final class R {"
      for t in $types; do echo "  public static final class $t extends com.melromex.trackwick.R.$t {}"; done
      echo "}"; } > "$f"
  done
fi
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.melromex.trackwick\n' \
  "$base/src/main/AndroidManifest.xml" "$apk" > "$target/test-classes/com/android/tools/test_config.properties"
