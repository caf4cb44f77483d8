package serpro.ppgd.irpf.nuvem;

/**
 * Captcha do barramento: o token que o identifica e a imagem em Base64.
 */
public class Captcha {

    private String token;

    /**
     * Image kept as Base64 text and never decoded here.
     */
    private String captcha;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
