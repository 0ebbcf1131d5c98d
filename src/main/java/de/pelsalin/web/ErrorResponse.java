/*
 * JSON body sent when a service is unknown or its input is invalid.
 */
package de.pelsalin.web;

public class ErrorResponse {

  public String message;
  
  public ErrorResponse(String message) {
      this.message = message;
  }
  
}
