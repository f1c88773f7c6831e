/*
 * One scanned local mod jar: its id, version, file name, and SHA-256 hex or an empty string.
 */
package com.fennodor.clientlock.sync;

public record ModJarInfo(String id, String version, String fileName, String sha256) {}
