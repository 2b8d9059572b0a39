// Bouncy Castle's X500Name under the name the certificate code uses.
package x509

typealias CertificateStructure = org.bouncycastle.asn1.x500.X500Name
