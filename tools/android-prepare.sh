#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources); see pom.xml. Linux, any CPU architecture.
# 1. unpacks every AAR that dependency:list wrote to $AAR_LIST into target/android/aar/<groupId>-<artifactId>/
# 2. unzips their classes.jar (+ libs/*.jar) into target/classes (main scopes) or target/test-classes
#    (test scope, e.g. Robolectric's androidx.test:monitor), because Maven puts no AAR on a class path;
#    files unpacked by the previous run are removed first, so a dropped AAR leaves nothing behind
# 3. runs Debian's aapt on AndroidManifest.xml + the app's res/ + the AARs' res/ (as overlays):
#    R.java for the app and for every library package, plus the binary resource apk Robolectric loads
# 4. writes com/android/tools/test_config.properties, Robolectric's "build system API" file
set -euo pipefail

BUILD_DIR=$1        # ${project.build.directory}
AAR_LIST=$2         # output of dependency:list (includeTypes=aar, outputAbsoluteArtifactFilename=true)
MANIFEST=$3         # AndroidManifest.xml
RES_DIR=$4          # the app's res/
ASSETS_DIR=$5       # the app's assets/ (may be absent)
CLASSES_DIR=$6      # ${project.build.outputDirectory}
TEST_CLASSES_DIR=$7 # ${project.build.testOutputDirectory}
SOURCE_DIR=${8:-}   # ${project.build.sourceDirectory}: BuildConfig.java is generated unless it has one

FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

# --- tools: Debian's aapt + framework-res.apk (both exist for amd64 and arm64) ----------------------
if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1 && [ "${ANDROID_AUTO_INSTALL:-1}" = 1 ]; then
    echo "[android] installing Debian packages aapt android-framework-res" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq >&2
    apt-get install -y -qq aapt android-framework-res >&2
  else
    echo "[android] missing aapt or $FRAMEWORK_RES: apt-get install aapt android-framework-res" >&2
    exit 1
  fi
fi

list_zip() { if command -v unzip >/dev/null 2>&1; then unzip -Z1 "$1"; else jar tf "$1"; fi; }
unzip_to() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}
# what is copied out of a classes.jar: all but directories, the jar's manifest and signature files,
# and module-info.class (in target/classes it would switch surefire to the module path)
is_copied_entry() {
  case "$1" in
    */ | META-INF/MANIFEST.MF | META-INF/*.SF | META-INF/*.RSA | META-INF/*.DSA | META-INF/versions/* | \
    module-info.class | */module-info.class) return 1 ;;
  esac
}

AAR_ROOT=$BUILD_DIR/android/aar
GEN_R=$BUILD_DIR/generated-sources/r
GEN_TEST_RES=$BUILD_DIR/generated-test-resources/android
RES_APK=$BUILD_DIR/android/resources.ap_
UNPACKED_LIST=$BUILD_DIR/android/unpacked-classes.txt
mkdir -p "$AAR_ROOT" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
rm -rf "$GEN_R"; mkdir -p "$GEN_R"

# remove what the previous run unpacked into the class directories
if [ -f "$UNPACKED_LIST" ]; then
  while IFS= read -r f; do rm -f "$f"; done < "$UNPACKED_LIST"
fi
: > "$UNPACKED_LIST"

res_args=()
packages=()
# lines look like "   group:artifact:aar[:classifier]:version:scope:/abs/path.aar", in Maven's resolution order
while IFS= read -r line; do
  line=${line%% -- *}
  line=$(echo "$line" | sed 's/^[[:space:]]*//; s/[[:space:]]*$//')
  case "$line" in *:aar:*) ;; *) continue ;; esac
  path=${line##*:}
  rest=${line%:*}
  scope=${rest##*:}
  dir=$AAR_ROOT/$(echo "$line" | cut -d: -f1,2 | tr ':' '-')
  if [ ! -f "$dir/.unpacked" ] || [ "$path" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"
    unzip_to "$path" "$dir"
    touch "$dir/.unpacked"
  fi

  if [ "$scope" = test ]; then dest=$TEST_CLASSES_DIR; else dest=$CLASSES_DIR; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    entries=()
    while IFS= read -r e; do
      if is_copied_entry "$e"; then entries+=("$e"); echo "$dest/$e" >> "$UNPACKED_LIST"; fi
    done < <(list_zip "$jar")
    [ ${#entries[@]} -gt 0 ] || continue
    if command -v unzip >/dev/null 2>&1; then
      unzip -q -o "$jar" "${entries[@]}" -d "$dest"
    else
      (cd "$dest" && jar xf "$jar" "${entries[@]}")
    fi
  done
  [ "$scope" = test ] && continue

  # resources of main-scope libraries: the app's res/ comes first (it wins), then libraries in resolution order
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # library code reads <its package>.R: generate one for every library whose R.txt is not empty
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
  fi
done < "$AAR_LIST"

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
assets=()
[ -d "$ASSETS_DIR" ] && assets=(-A "$ASSETS_DIR")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$RES_DIR" ${res_args[@]+"${res_args[@]}"} \
  ${assets[@]+"${assets[@]}"} \
  ${extra[@]+"${extra[@]}"} \
  -J "$GEN_R" \
  -F "$RES_APK"
{ set +x; } 2>/dev/null

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# BuildConfig, as the old ADT/ant build generated it (skipped if the sources have their own)
pkg_dir=$(echo "$app_package" | tr . /)
if [ -z "$SOURCE_DIR" ] || [ ! -f "$SOURCE_DIR/$pkg_dir/BuildConfig.java" ]; then
  version_code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
  version_name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
  mkdir -p "$GEN_R/$pkg_dir"
  cat > "$GEN_R/$pkg_dir/BuildConfig.java" <<EOF
package $app_package;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$app_package";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = ${version_code:-1};
  public static final String VERSION_NAME = "$version_name";
}
EOF
fi

# Robolectric's build system API: where the manifest and the binary resources are
mkdir -p "$GEN_TEST_RES/com/android/tools"
cat > "$GEN_TEST_RES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(cd "$(dirname "$MANIFEST")" && pwd)/$(basename "$MANIFEST")
android_resource_apk=$RES_APK
android_custom_package=$app_package
EOF
echo "[android] R.java for $app_package ${packages[*]-}; resources in $RES_APK"
