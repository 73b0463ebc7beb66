#!/bin/sh
# Starts the stand-in for the app's news backend (NewsBackend.java, data in news-data.txt) from the project root.
# Usage: stubs/news-backend/run.sh [port (default: a free one)] [folder for key/trust stores (default: a temp folder)]
# It prints its base URL and the -D options the app's JVM needs; Ctrl+C stops it.
cd "$(dirname "$0")/../.." && exec java stubs/news-backend/src/main/java/net/velneno/uanews/stubs/backend/NewsBackend.java "$@"
