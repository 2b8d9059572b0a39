// Bouncy Castle's ASN.1 types under the names the certificate code uses.
package asn

typealias Primitive = org.bouncycastle.asn1.ASN1Primitive
typealias TaggedObject = org.bouncycastle.asn1.ASN1TaggedObject
typealias SequenceObject = org.bouncycastle.asn1.ASN1Sequence
typealias OctetStringObject = org.bouncycastle.asn1.ASN1OctetString
typealias ApplicationObject = org.bouncycastle.asn1.DEROctetString
