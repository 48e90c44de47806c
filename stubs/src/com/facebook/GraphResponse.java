// Stand-in for the Facebook SDK (sign-in service): GraphResponse, handed with each Graph answer.
package com.facebook;

public class GraphResponse {
}
