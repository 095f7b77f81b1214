package com.dalsato.crossborder.rest.dto.response;

/**
 * Body of the update-check answer; no code reads a member of it.
 */
public class UpdateCheckDTO {
}
