// Stand-in for the signing library's X509CertificadoWrapper (the maker's library, not served);
// the signature itself is made by BouncyCastle.
package jsignnet.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoGerarPKCS7;

/**
 * Certificado A1 num arquivo PKCS#12, com a sua chave privada.
 */
public class X509CertificadoWrapper {

    private final File container;
    private final String senhaContainer;
    private final X509Certificate certificado;

    public X509CertificadoWrapper(File container, String senhaContainer) throws Exception {
        this.container = container;
        this.senhaContainer = senhaContainer;
        KeyStore ks = carregar(senhaContainer);
        this.certificado = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    private KeyStore carregar(String senha) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream is = new FileInputStream(container)) {
            ks.load(is, senha.toCharArray());
        }
        return ks;
    }

    public String getSenhaContainer() {
        return senhaContainer;
    }

    /**
     * Assina o conteudo e devolve a estrutura CMS SignedData em DER. O resumo segue o algoritmo
     * de assinatura do certificado.
     */
    public byte[] assinaPKCS7(Hash hash, byte[] conteudo, String senha, boolean anexarConteudo, boolean incluirCertificado) throws ErroAoGerarPKCS7 {
        try {
            KeyStore ks = carregar(senha);
            String alias = ks.aliases().nextElement();
            PrivateKey chave = (PrivateKey) ks.getKey(alias, senha.toCharArray());
            CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
            gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder(certificado.getSigAlgName()).build(chave), certificado));
            if (incluirCertificado) {
                gerador.addCertificates(new JcaCertStore(Collections.singletonList(certificado)));
            }
            return gerador.generate(new CMSProcessableByteArray(conteudo), anexarConteudo).getEncoded();
        } catch (Exception e) {
            throw new ErroAoGerarPKCS7("Erro ao gerar a assinatura PKCS#7: " + e.getMessage(), e);
        }
    }
}
