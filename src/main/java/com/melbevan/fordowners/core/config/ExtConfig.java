/*
 * Declares a constant interface that has no members, so implementing it adds nothing.
 */
package com.melbevan.fordowners.core.config;

public interface ExtConfig {

}
