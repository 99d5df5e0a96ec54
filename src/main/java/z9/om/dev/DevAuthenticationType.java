/*
 * Authentication kinds; DevCreationTemplateParams.authenticationType holds one of these.
 */
package z9.om.dev;

/** How the daemon authenticates to a Dev. */
public enum DevAuthenticationType {
    USERNAME_PASSWORD,
}
