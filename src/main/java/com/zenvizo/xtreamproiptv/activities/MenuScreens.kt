/*
 * Declares each screen as an AppCompatActivity subclass that overrides nothing. Starting one runs
 * only AppCompatActivity's own code, and each class gives intents a type to name.
 */
package com.zenvizo.xtreamproiptv.activities

import androidx.appcompat.app.AppCompatActivity

// The screens that the profile menu opens. Nothing here says what they show: each is registered in
// the manifest with its menu title as its label.

class AboutActivity : AppCompatActivity()

class AccountInfoActivity : AppCompatActivity()

class AddedExternalPlayerActivity : AppCompatActivity()

class AppLanguageActivity : AppCompatActivity()

class BackUpActivity : AppCompatActivity()

class EPGActivity : AppCompatActivity()

class PlayerSelectionActivity : AppCompatActivity()

class RecordingActivity : AppCompatActivity()

class SettingActivity : AppCompatActivity()

class SpeedTestActivity : AppCompatActivity()

class StreamWithCatActivity : AppCompatActivity()

class ThemeActivity : AppCompatActivity()
