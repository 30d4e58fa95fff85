package com.selleza.services.dto;

import lombok.Value;

/**
 * Exit code, standard output and error output of a command run over SSH.
 */
@Value
public class SshCallResult {
    int code;
    String output;
    String error;
}
