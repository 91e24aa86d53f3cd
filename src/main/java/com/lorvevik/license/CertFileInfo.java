/*
 * Plain holder pairing a file name with that file's raw bytes.
 */
package com.lorvevik.license;

class CertFileInfo{
    String fileName;
    byte[] data;
}
