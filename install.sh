#!/usr/bin/env bash
# Installs the Debian packages the build and the tests need; safe to run again.
set -e
pkgs="aapt android-framework-res unzip tesseract-ocr tesseract-ocr-eng"
dpkg -s $pkgs >/dev/null 2>&1 && exit 0
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q $pkgs
