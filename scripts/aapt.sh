#!/usr/bin/env bash
# Unpacks the support AARs that maven-dependency-plugin copied to target/dependency: their classes go
# into target/classes (test-scope ones into target/test-classes), their resources go with
# src/main/res through Debian's aapt, which writes R to target/generated-sources/r and the compiled
# resources to target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack() { # aar, classes dir
  local dir=$t/aar/$(basename "$1" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF"
}
for a in "$t"/dependency/test/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes"; done

# Dependents before their dependencies, so that each overlay wins over what it builds on.
first="design recyclerview-v7 appcompat-v7 cardview-v7 transition support-core-ui coordinatorlayout"
aars=()
for n in $first; do aars+=("$t/dependency/compile/com.android.support.$n.aar"); done
for a in "$t"/dependency/compile/*.aar; do
  case " ${aars[*]} " in *" $a "*) ;; *) aars+=("$a");; esac
done
args=() pkgs=()
for a in "${aars[@]}"; do
  unpack "$a" "$t/classes"
  dir=$t/aar/$(basename "$a" .aar)
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  case " ${pkgs[*]-} " in *" $p "*) ;; *) pkgs+=("$p");; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
