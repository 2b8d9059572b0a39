// Bouncy Castle's OCSP ResponderID under the name the certificate code uses.
package certs

typealias CertificateEntry = org.bouncycastle.asn1.ocsp.ResponderID
