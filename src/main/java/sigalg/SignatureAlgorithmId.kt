// Bouncy Castle's X.509 Extensions under the name the certificate code uses.
package sigalg

typealias SignatureAlgorithmId = org.bouncycastle.asn1.x509.Extensions
