package com.weltadex.dash.actclient;

/**
 * Licence object handed to the native client by setLicense; the client keeps its state.
 */
public class ActLicense {
}
