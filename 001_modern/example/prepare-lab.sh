#!/bin/bash
# Example shell task: writes its arguments to the file named by the first one.
mkdir -p "$(dirname "$1")"
echo "prepared with access key $2" > "$1"
