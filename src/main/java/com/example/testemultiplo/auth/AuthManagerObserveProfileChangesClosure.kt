package com.example.testemultiplo.auth

internal object AuthManagerObserveProfileChangesClosure : (UserProfile) -> String {
    override fun invoke(profile: UserProfile): String = profile.id
}
