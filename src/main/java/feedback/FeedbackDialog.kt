/*
 * Collects feedback and hands it to an email app. When withDialog is true, the constructor builds
 * and shows a dialog with a category spinner and a text field, and Submit sends the typed text
 * with the chosen category as the subject. Otherwise the constructor shows a TimedAlertDialog
 * prompt, and choosing it sends a fixed error-report text with the log file attached. Both paths
 * go through sendFeedback, which appends device and app details, and then through sendEmail, which
 * opens a mailto chooser. All work starts in the constructor.
 */
package feedback

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.core.content.FileProvider
import app.gl.launcher.AppPrefs
import app.gl.launcher.ErrorLogger
import app.gl.launcher.R
import app.gl.launcher.TimedAlertDialog
import java.io.File

class FeedbackDialog(private val context: Context, withDialog: Boolean) {

    /**
     * Assigned only on the withDialog path. It is cancelled by dismissDialog after a successful
     * submit.
     */
    private var dialog: AlertDialog? = null
    /**
     * body and spinner are initialized only when withDialog is true. The prompt path never reads
     * them, because sendFeedback reads spinner only when error is false, and that comes only from
     * Submit.
     */
    private lateinit var body: EditText
    private lateinit var spinner: Spinner

    init {
        if (withDialog) {
            val view = LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null, false)
            val theme = AppPrefs.prefs.getInt("THEME", 0)
            // Theme 0 is paired with the light dialog theme at the builder below, so it gets black
            // text. Every other value is paired with the dark theme and gets white text.
            val color = if (theme == 0) Color.BLACK else Color.WHITE

            spinner = view.findViewById(R.id.spinner)
            body = view.findViewById(R.id.content)
            view.findViewById<Button>(R.id.submit).setTextColor(color)

            setupSpinner()

            view.findViewById<Button>(R.id.submit).setOnClickListener { view -> onSubmitClicked(view) }

            if (dialog != null)
                dialog!!.cancel()

            dialog = AlertDialog.Builder(context, if (AppPrefs.prefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setView(view)
                    .create()

            dialog!!.show()

        } else {
            showPromptDialog()
        }
    }

    /**
     * Empty text puts an error on the field and leaves the dialog open. Whitespace alone passes,
     * because only the length is checked.
     */
    private fun onSubmitClicked(view: View) {
        val content = body.text.toString()
        if (content.length == 0) {
            body.error = context.getString(R.string.feedback_error)
            return
        }
        dismissDialog()
        sendFeedback(content, false)
    }

    private fun dismissDialog() {
        if (dialog != null)
            dialog!!.cancel()
    }

    private fun setupSpinner() {
        // The order of these strings is the order in the spinner. The selected string becomes the
        // email subject in sendFeedback.
        val spinnerAdapter = ArrayAdapter(context,
                android.R.layout.simple_spinner_dropdown_item,
                arrayOf<String>(context.getString(R.string.error_reports),
                        context.getString(R.string.bugs),
                        context.getString(R.string.feedback)))

        spinner.adapter = spinnerAdapter
    }

    private fun sendEmail(emailId: Array<String>,
                          subject: String, body: String, attachment: File?) {
        try {
            // ACTION_SENDTO with a bare mailto: data URI limits the chooser to apps that handle
            // email.
            var intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, emailId)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, body)
            // A file is attached only if it exists and is a regular file. It is shared through the
            // FileProvider authority formed from the package name plus ".fileprovider". The
            // ClipData and the read flag pass the URI permission to the chosen app.
            if (attachment != null && attachment.exists() && attachment.isFile) {
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", attachment)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.clipData = ClipData.newRawUri(null, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(
                    Intent.createChooser(intent, context.getString(R.string.choose_mail)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_no_email_app,
                    Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.sending_mail_error,
                    Toast.LENGTH_LONG)
                    .show()
        }

    }

    private fun showPromptDialog() {
        TimedAlertDialog(context, 2131230951, R.string.error_log_notice, R.string.send_report,
                object : TimedAlertDialog.ActionListener {
                    // Any selection sends the fixed error-report text. The message id is ignored.
                    override fun onSelected(messageId: Int) {
                        val s = context.getString(R.string.error_report)
                        sendFeedback(s, true)
                    }
                }, null, 0)
    }

    // Appends device and app details; error reports attach the log file when it exists
    private fun sendFeedback(typedBody: String, error: Boolean) {
        // typedBody is kept unchanged because the error path uses it as the email subject, while
        // body gets the device details appended.
        var body = typedBody
        body += "\n\n( Please don't remove this information,\n\n" +
                " OS version : " + Build.VERSION.RELEASE + "\n" +
                " App Version : " + context.getString(R.string.app_version) + "(" + context.getString(R.string.version_code) + ")\n" +
                " Device Brand : " + Build.BRAND + "\n" +
                " Device Model : " + Build.MODEL + "\n" +
                " Device Api : " + Build.VERSION.SDK_INT + " )\n"
        if (error) {
            // The log is looked for in the app's external files directory under ErrorLogger's file
            // name. If it is missing, the report is sent without an attachment.
            val file = File(context.getExternalFilesDir(null), ErrorLogger.getLogFileName())
            val attachment = if (file.exists()) file else null
            sendEmail(arrayOf("feedback@mail.example"), typedBody, body, attachment)
        } else {
            val subject = spinner.selectedItem as String
            sendEmail(arrayOf("feedback@mail.example"), subject, body, null)
        }
    }
}
