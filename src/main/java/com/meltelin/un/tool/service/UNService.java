package com.meltelin.un.tool.service;

/**
 * The SDK's service type; AudioRecorder only keeps a reference to it.
 */
public class UNService {
}
