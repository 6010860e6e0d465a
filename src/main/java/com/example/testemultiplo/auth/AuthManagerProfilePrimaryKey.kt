/*
 * Function object that returns a UserProfile's id as its string key.
 */
package com.example.testemultiplo.auth

internal object AuthManagerProfilePrimaryKey : (UserProfile) -> String {
    override fun invoke(profile: UserProfile): String = profile.id
}
