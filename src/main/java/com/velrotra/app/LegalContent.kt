/*
 * Holds the app's privacy policy and terms of use as fixed text in a singleton object, along with
 * a display date string and two contact address constants. Each document is a Doc: a title, an
 * intro paragraph, then an ordered list of Section title and body pairs. Callers read
 * LegalContent.privacy or LegalContent.terms and walk the sections in list order. Both documents
 * are built once, in the object's initializer, on first access to a non-const member. No parsing,
 * formatting or numbering logic lives here. Section numbers are typed into each title, bodies are
 * plain trimmed text, and the constants are never interpolated into that text.
 */
package com.velrotra.app

/** Full legal documents: the privacy policy and the terms of use. */
object LegalContent {

    /**
     * Plain display string rather than a parsed date, so nothing checks its format and nothing in
     * this object reads it. The policy and terms promise a "Last updated" date at the top, so any
     * change to the text should come with a matching edit here. As a const val it is inlined at
     * compile time into every place that reads it. Reading it does not trigger initialization of
     * the documents below.
     */
    const val UPDATED = "13 October 2026"
    /**
     * The section bodies write both contact addresses out as literal text and do not reference
     * EMAIL_1 or EMAIL_2. Changing either constant therefore leaves every body that mentions the
     * old address untouched. Each such body must be edited by hand; in the privacy policy that
     * includes the "Who we are", rights, children and contact sections. Like UPDATED, both values
     * are compile-time constants inlined wherever they are used.
     */
    const val EMAIL_1 = "support@studentapp.example"
    /**
     * Independent of EMAIL_1, with no list or pairing tying the two together. In every contact
     * bullet list in the bodies this address comes second, after the one in EMAIL_1. Anything that
     * shows both addresses beside the text should keep that order to match it.
     */
    const val EMAIL_2 = "owner@studentapp.example"

    /**
     * Plain class rather than a data class, so two sections with the same title and body are not
     * equal and toString shows no fields. Both properties are read-only. The title carries its own
     * number, e.g. "6. Live classes", and nothing derives or checks it. The body is one string
     * with paragraphs split by blank lines and list items on lines starting with a bullet
     * character; no markup is parsed here. Bodies are written flush to column zero and then
     * trimmed, which strips only the newline after the opening triple quote and the one before the
     * closing triple quote. For example, a body of a newline, "Text" and a newline becomes "Text".
     */
    class Section(val title: String, val body: String)
    /**
     * The sections list is read-only and its order is the reading order. Because numbers live in
     * the titles, inserting, removing or moving a Section does not renumber anything. The bodies
     * also refer to each other by number. In the terms, section 3 points to 14, section 5 points
     * to 11, and section 14 names sections 5, 9, 12, 13 and 16 as continuing after an account
     * ends. Any reordering must update those titles and references by hand. Like Section, Doc has
     * identity equality. Its intro may contain escaped quotes, and the text uses non-ASCII symbols
     * such as the bullet and the naira sign, so the source must stay UTF-8 encoded.
     */
    class Doc(val title: String, val intro: String, val sections: List<Section>)

    // ── PRIVACY POLICY ──────────────────────────────────────────────────────
    val privacy = Doc(
        title = "Privacy Policy",
        intro = "Velrotra is a social platform for students. This Privacy Policy explains what information we collect, why we collect it, how we use and protect it, and the choices and rights you have. We have written it in plain language because we want you to understand it. By creating an account or using Velrotra you agree to the practices described here.",
        sections = listOf(
            Section("1. Who we are", """
Velrotra ("Velrotra", "we", "us", "our") is operated by Jordan Ellis, an independent developer based in Lagos, Nigeria. For the purposes of the Nigeria Data Protection Act 2023 ("NDPA"), Velrotra is the data controller of the personal information described in this policy.

You can reach us at any time:
• Email: support@studentapp.example
• Email: owner@studentapp.example
""".trim()),

            Section("2. Information we collect", """
We only collect information that we need to run Velrotra. It falls into these groups.

Information you give us
• Account details: your first name, surname, email address and password (your password is handled by our authentication provider and is never visible to us in plain text).
• Date of birth: used to confirm you meet our minimum age and to keep younger users safe. It is never shown publicly.
• School details: school name, school type (secondary or tertiary), class or level, department or course, and country.
• Profile details: profile photo, cover photo, bio, and whether you use creator mode.
• Referral code: if someone invited you, or if you invite others.
• Content you create: posts, comments, replies, likes, saved items, videos, photos, voice notes, documents and the messages you send in chats.
• Live class information: classes you create or join, tickets, hand-raises, questions and chat messages in a live class, and the camera, microphone and screen-sharing streams you choose to publish.
• Support messages and anything else you send us directly.

Information collected automatically
• Device and app information: device model, operating system version, app version, language and a push-notification token.
• Usage information: the features you use, when you were last active ("last seen"), and basic interaction data such as views and likes on content.
• Diagnostic information: crash reports and error logs that help us find and fix problems.
• Network information: your IP address, which is used for security, fraud prevention and to deliver content.

Information from your device (only with your permission)
• Camera and microphone: to take photos, record videos and voice notes, and to host or speak in live classes.
• Photos, media and files: to attach to posts and chats.
• Notifications: to send you alerts about messages, likes, comments, followers and live classes.
We do not collect your precise location, your contacts, or your SMS messages.

Payments
If you buy a live-class ticket, top up a wallet or receive earnings, we record the amount, status and reference of the transaction. Card and bank details are handled by our licensed payment partners and are not stored by Velrotra.
""".trim()),

            Section("3. How we use your information", """
We use your information to:
• Create and manage your account and sign you in securely.
• Show your profile, posts, videos and comments to other people, according to your settings.
• Deliver chats, notifications, and live classes, including real-time audio and video.
• Suggest schools, classmates, creators and content you may find useful.
• Process ticket purchases, wallet balances, creator earnings and payouts.
• Keep Velrotra safe: detect spam, fraud, impersonation, bullying and other abuse, and enforce our Terms of Use.
• Understand how Velrotra is used so we can fix bugs and improve features.
• Meet our legal obligations and respond to lawful requests.
• Contact you about your account, security, important changes, and (where you allow it) updates about Velrotra.
""".trim()),

            Section("4. Our legal basis for using your information", """
Under the NDPA we process your personal data only where we have a lawful basis to do so:
• Contract: to provide the Velrotra service you signed up for.
• Consent: for optional things such as camera, microphone, notifications and marketing messages. You can withdraw consent at any time in your device settings or by contacting us.
• Legitimate interests: to keep Velrotra secure, prevent abuse and improve the service, where this does not override your rights.
• Legal obligation: where the law requires us to keep or share information.
""".trim()),

            Section("5. What other people can see", """
Velrotra is a social platform, so some information is visible by design.
• Public: your name, profile photo, cover photo, bio, school, class or level, creator statistics (such as followers and likes), and the posts and videos you publish.
• Visible in chats: your name, photo, "last seen" status and the messages you send, to the people you chat with.
• Visible in live classes: your name and photo to the host and other participants. If you speak, your voice can be heard by everyone in the class. A host's camera and screen are visible to everyone who joins.
• Private: your email address, date of birth, password, wallet balance and transaction history are not shown to other users.
Please think before you share. Anything you post publicly can be copied or screenshotted by others.
""".trim()),

            Section("6. Who we share information with", """
We do not sell your personal information. We share it only in these situations:
• Service providers who help us run Velrotra under strict confidentiality and data-protection terms. These include providers of cloud hosting, database and authentication, file storage, push notifications, real-time audio and video for live classes, and payment processing.
• Other users, as explained in section 5.
• Legal and safety reasons: when we are required by law, court order or a lawful request from a competent authority, or when we believe it is necessary to protect the safety of a person, to investigate fraud or abuse, or to protect our rights.
• Business changes: if Velrotra is ever merged, sold or reorganised, your information may be transferred to the new owner, who must honour this policy.
""".trim()),

            Section("7. International transfers", """
Our service providers may store and process information on servers outside Nigeria. When your personal data is transferred abroad, we take steps to make sure it receives a level of protection that is adequate and consistent with the NDPA, for example by using providers that apply recognised security standards and contractual safeguards.
""".trim()),

            Section("8. How long we keep your information", """
• Account information is kept for as long as your account is active.
• Posts, videos, comments and chat messages are kept until you delete them or delete your account, after which we remove them from our systems within a reasonable period, except where we must keep them for legal reasons.
• Transaction records are kept for as long as financial and tax rules require.
• Safety and abuse records may be kept for longer where needed to protect our community or to defend legal claims.
• Backups and logs are deleted on a rolling schedule.
""".trim()),

            Section("9. How we protect your information", """
We use industry-standard safeguards including encrypted connections (HTTPS/TLS), access controls, row-level security on our database, hashed passwords, and limited staff access. No system is completely secure, so we cannot guarantee absolute security. Please protect your account by using a strong, unique password and never sharing it. If you suspect unauthorised access, change your password and contact us immediately.

If a personal-data breach occurs that is likely to put your rights at risk, we will notify the Nigeria Data Protection Commission and the people affected within the time required by law.
""".trim()),

            Section("10. Your rights", """
Under the NDPA you have the right to:
• Be informed about how your data is used (this policy).
• Access the personal data we hold about you and receive a copy.
• Correct information that is wrong or incomplete (you can edit most details in your profile and settings).
• Delete your data, subject to legal exceptions.
• Restrict or object to certain processing, including direct marketing.
• Receive your data in a portable format.
• Withdraw consent at any time, without affecting processing already done.
• Not be subject to a decision based only on automated processing that significantly affects you.
• Complain to the Nigeria Data Protection Commission (NDPC) if you believe your rights have been violated.

To use any of these rights, email us at support@studentapp.example or owner@studentapp.example from the email address on your account. We may need to verify your identity first, and we will respond within the period required by law.
""".trim()),

            Section("11. Children and teenagers", """
Velrotra is intended for students aged 13 and over. We do not knowingly collect personal information from children under 13. If you are under 13, please do not create an account. If we discover that a child under 13 has registered, we will delete the account.

If you are under 18, you should use Velrotra only with the knowledge and permission of a parent or guardian, who may contact us to review or delete your information. We apply extra care to younger users: we do not show their date of birth, and we may restrict certain features, such as contact from unknown adults, to protect them.

Parents and guardians who have concerns can email us at support@studentapp.example.
""".trim()),

            Section("12. Camera, microphone and live classes", """
Live classes use real-time audio and video.
• Your camera and microphone are used only when you choose to host, speak or record, and only after you grant permission on your device. You can turn them off in the app or in your device settings at any time.
• Live classes may be transmitted to every participant in real time. We do not permanently record live classes unless a clear notice is shown to participants.
• Do not share sensitive or private information while on camera or while sharing your screen. Close notifications and private apps before you start a screen share.
""".trim()),

            Section("13. Cookies, notifications and similar technologies", """
The Velrotra app does not use browser cookies. It stores small amounts of data on your device (such as your sign-in session and preferences) so that the app works properly. Push notifications use a device token; you can switch these off at any time in your device settings.
""".trim()),

            Section("14. Third-party links and services", """
Velrotra may contain links to other websites or services. We do not control them and are not responsible for their privacy practices. Please read their policies before you share information with them.
""".trim()),

            Section("15. Changes to this policy", """
We may update this Privacy Policy from time to time. When we make important changes we will tell you in the app or by email, and we will change the "Last updated" date at the top. Continuing to use Velrotra after a change means you accept the updated policy.
""".trim()),

            Section("16. Contact us", """
If you have any question, request or complaint about privacy, contact:
• support@studentapp.example
• owner@studentapp.example
Velrotra, Lagos, Nigeria.
""".trim())
        )
    )

    // ── TERMS OF USE ────────────────────────────────────────────────────────
    val terms = Doc(
        title = "Terms of Use",
        intro = "Welcome to Velrotra. These Terms of Use (\"Terms\") are a legal agreement between you and Velrotra. They explain the rules for using our app, website and services (together, the \"Service\"). Please read them carefully. By creating an account, ticking the agreement box, or using Velrotra, you confirm that you accept these Terms and our Privacy Policy.",
        sections = listOf(
            Section("1. About Velrotra", """
Velrotra is a social platform that helps students connect with their schools and each other. You can share posts and videos, chat, follow creators, and join or host live classes. Velrotra is operated by Jordan Ellis, Lagos, Nigeria ("Velrotra", "we", "us").
""".trim()),

            Section("2. Who can use Velrotra", """
• You must be at least 13 years old to create an account.
• If you are under 18 you must have your parent or guardian's permission, and they accept these Terms on your behalf.
• You must provide accurate information, including your real date of birth, and keep it up to date.
• You may hold only one personal account. You may not use Velrotra if we have previously suspended or removed your account for breaking these Terms.
• You are responsible for any activity on your account and for keeping your password secret.
""".trim()),

            Section("3. Your account", """
• Choose a strong password and do not share it. Tell us immediately at support@studentapp.example if you think someone has accessed your account.
• Do not impersonate another person, school, teacher or organisation, and do not create fake or misleading profiles.
• You can stop using Velrotra and ask us to delete your account at any time (see section 14).
""".trim()),

            Section("4. Community rules", """
Velrotra must be a safe, respectful place for students. You agree that you will not post, send, stream or share anything that:
• Is unlawful, threatening, harassing, hateful or discriminatory, or that bullies or targets any person or group.
• Is sexually explicit, pornographic, or sexualises anyone, especially minors. Content involving the sexual exploitation of children is strictly prohibited and will be reported to the authorities.
• Promotes violence, self-harm, drugs, weapons, cults, terrorism or other criminal activity.
• Contains graphic violence or shocking content without a clear educational purpose.
• Shares someone's private information (for example their address, phone number, photos or messages) without their consent.
• Is false, misleading, or a scam, including fake giveaways, fake tickets and phishing.
• Promotes cheating, such as selling exam answers, leaking examination papers or doing assignments for payment in a way that breaches a school's rules.
• Infringes anyone's copyright, trademark or other rights.
• Contains spam, repeated unwanted messages, or unauthorised advertising.
• Contains viruses or code intended to damage, disrupt or gain unauthorised access to any system.
You also agree not to scrape or copy Velrotra in bulk, reverse engineer the app, bypass security or age restrictions, interfere with the Service, or use bots or automated tools without our written permission.
""".trim()),

            Section("5. Your content", """
• You own the content you post. We do not claim ownership of it.
• When you post content on Velrotra you give us a non-exclusive, worldwide, royalty-free licence to host, store, display, reproduce, adapt for technical purposes (such as resizing or compressing) and distribute that content in order to operate, promote and improve the Service. This licence ends when you delete the content or your account, except where it has been shared by others or we must keep it for legal reasons.
• You promise that you own or have permission to share everything you post, and that it does not break these Terms or the law.
• You are responsible for your content. We do not review everything before it is posted and we are not responsible for content posted by users, but we may remove it, as set out in section 11.
""".trim()),

            Section("6. Live classes", """
• Hosts. To host a live class you may need to meet eligibility rules or be approved by us. Hosts must be honest about what their class offers, begin on time, and teach or present in good faith. Hosts must not use classes to spread hate, illegal material or scams.
• Participants. Be respectful. Do not disrupt classes, harass the host or other participants, or share the class link or paid access with people who have not paid.
• Recording. Do not record, copy or redistribute a live class, in whole or in part, without the host's written permission. Hosts own their teaching material.
• Moderation. Hosts may mute, remove or ban participants who break the rules, and we may end a class or suspend a host or participant at any time to protect the community.
• Availability. Live classes depend on internet connections and third-party technology. We cannot guarantee that a class will always be available, uninterrupted or error-free.
• Educational content. Classes are provided by independent hosts. Velrotra does not endorse any host or guarantee the accuracy, quality or results of what is taught.
""".trim()),

            Section("7. Payments, tickets, wallet and earnings", """
• Some live classes and features are paid. Prices are shown in Naira (₦) or your local currency before you pay, and include any applicable taxes unless stated.
• Payments are processed by licensed third-party payment providers. By paying, you also agree to their terms.
• A ticket gives one person access to the specific class it was bought for. Tickets cannot be transferred or resold.
• If a paid class is cancelled by the host or by us, or does not take place, you are entitled to a refund or credit according to our refund process. Otherwise, because digital access is delivered immediately, purchases are generally non-refundable, except where the law says otherwise.
• Creators and hosts may earn money through Velrotra. We may deduct a platform fee, which will be shown to you before you publish a paid class, and payment-processing charges. Payouts may be delayed or withheld if we suspect fraud, chargebacks or a breach of these Terms.
• Wallet balances are not a bank account, do not earn interest, and may only be used on Velrotra.
• You are responsible for any taxes that apply to money you earn.
""".trim()),

            Section("8. Safety, reporting and age-appropriate use", """
We want Velrotra to be safe for everyone. If you see content or behaviour that breaks these Terms, or if someone makes you feel unsafe, report it in the app or email support@studentapp.example. We may review reports and take action, including removing content, restricting features, suspending accounts, and informing parents, schools or law enforcement where there is a risk to someone's safety. Never meet anyone you have only met online without telling a trusted adult.
""".trim()),

            Section("9. Our rights in Velrotra", """
Velrotra, including its name, logo, design, software and everything we provide (other than your content), belongs to us or our licensors and is protected by law. We give you a personal, limited, revocable, non-transferable licence to use the app for its intended purpose. You may not copy, modify, sell or create derivative works from any part of Velrotra without our written permission.
""".trim()),

            Section("10. Copyright and complaints", """
We respect intellectual property. If you believe content on Velrotra infringes your copyright or other rights, email support@studentapp.example with: your contact details, a description of the work, where it appears on Velrotra, and a statement that you are the owner or are authorised to act for the owner. We may remove the content and, for repeat infringers, close their accounts.
""".trim()),

            Section("11. Suspension and removal", """
We may remove content, limit features, or suspend or permanently close your account, with or without notice, if we reasonably believe you have broken these Terms or the law, put others at risk, or harmed Velrotra. If we close your account for a serious breach we may keep relevant information as required by law and to protect our users. If you think we made a mistake, contact us and we will review it.
""".trim()),

            Section("12. Disclaimers", """
Velrotra is provided "as is" and "as available". To the fullest extent permitted by law, we do not promise that the Service will be uninterrupted, secure or free of errors, or that content from users or hosts is accurate, reliable or suitable for you. You use Velrotra at your own risk and are responsible for your own decisions about the people you interact with and what you share.
""".trim()),

            Section("13. Limitation of liability", """
To the fullest extent permitted by law, Velrotra and its operator will not be liable for any indirect, incidental, special or consequential loss, or for loss of profits, data, goodwill or opportunity, arising from your use of, or inability to use, the Service. Our total liability for any claim relating to the Service will not exceed the greater of the amount you paid to Velrotra in the 12 months before the claim or ₦10,000. Nothing in these Terms limits liability that cannot be limited by law, such as liability for fraud or for death or personal injury caused by negligence.
""".trim()),

            Section("14. Ending your use of Velrotra", """
You may stop using Velrotra at any time. To delete your account and personal data, email support@studentapp.example or owner@studentapp.example from the address on your account and we will process your request as described in our Privacy Policy. Some information may remain for a short period in backups, or longer if we are legally required to keep it. Sections that by their nature should continue after your account ends (such as sections 5, 9, 12, 13 and 16) will continue to apply.
""".trim()),

            Section("15. Changes to these Terms or the Service", """
We may improve, change or remove features of Velrotra, and we may update these Terms from time to time. If we make important changes we will tell you in the app or by email and update the "Last updated" date. If you keep using Velrotra after the changes take effect, you accept the new Terms. If you do not agree, you should stop using the Service.
""".trim()),

            Section("16. Governing law and disputes", """
These Terms are governed by the laws of the Federal Republic of Nigeria. If we have a disagreement, please contact us first so we can try to resolve it informally. If it cannot be resolved, the courts of Lagos State, Nigeria will have jurisdiction, unless the law gives you the right to bring a claim somewhere else.
""".trim()),

            Section("17. General", """
• These Terms and our Privacy Policy are the entire agreement between you and Velrotra about the Service.
• If any part of these Terms is found to be unenforceable, the rest will still apply.
• If we do not enforce a right straight away, it does not mean we have given it up.
• You may not transfer your rights under these Terms to anyone else. We may transfer ours as part of a business change.
""".trim()),

            Section("18. Contact us", """
Questions about these Terms? Contact us:
• support@studentapp.example
• owner@studentapp.example
Velrotra, Lagos, Nigeria.
""".trim())
        )
    )
}
