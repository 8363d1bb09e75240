#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the unpacked .aar libraries' classes on the
# class path, compiles the app's res with theirs through Debian's aapt into R classes and
# target/resources.ap_, and tells Robolectric where those are.
set -euo pipefail
base=${1:-$(pwd)}
target=$base/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Each .aar unpacked beside itself; its classes go on the class path (androidx.test:monitor is for the tests only).
# An .aar is unpacked again when it is newer than its folder (a changed version in the pom).
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && [ ! "$aar" -nt "$dir" ] && continue
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir" && touch "$dir"
  dest=$target/classes
  [[ "$dir" == */monitor ]] && dest=$target/test-classes
  unzip -qo "$dir/classes.jar" -d "$dest"
done

# androidx.core 1.9 names android:lStar (API 31), which API 29's framework-res lacks.
sed -i '/<attr name="android:lStar"\/>/d' "$aars/core/res/values/values.xml"

res_args=()
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# androidx.core's classes still read ColorStateListItem_android_lStar: point it at the library's own lStar.
corer=$target/generated-sources/r/androidx/core/R.java
if ! grep -q ColorStateListItem_android_lStar "$corer"; then
  sed -i 's/^\( *\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$corer"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.jaltatec.wasel
PROPS

# TLS material of the stand-in API server (stubs/server), trusted by the tests through surefire.
bash "$base/stubs/server/make-certs.sh" "$target/stub-certs" >/dev/null

# Stand-ins of the native libraries (stubs/native), built for this machine; surefire's
# java.library.path points at target/native.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
for lib in smoker:smoker smokeV2:smokev2; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib${lib%%:*}.so" \
    "$base/stubs/native/${lib#*:}.c" -lpthread
done

# Key pair of the stand-in SSH server's user (PEM, loadable by JSch); the stub API server serves the
# private key as ssh_user_key (stubs/server/data/servers.json, "ssh_key_file").
mkdir -p "$target/stub-ssh"
[ -f "$target/stub-ssh/id_rsa" ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -C stub-ssh -f "$target/stub-ssh/id_rsa"
