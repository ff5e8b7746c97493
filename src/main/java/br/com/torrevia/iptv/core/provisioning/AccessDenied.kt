package br.com.torrevia.iptv.core.provisioning

/** The backend rejected the session (`ok=false` or an inactive reason it does not accept). */
internal class AccessDenied(message: String) : Exception(message)
